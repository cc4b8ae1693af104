package weldavex.common;

import weldavex.service.BlockerService;

/**
 * Waits mWaitForSecondLine ms, ends the current call and records it as a blocked call.
 * Any failure is ignored.
 */
public class BlockSecondLineThread extends Thread{
	private BlockerService mBlockerService = null;
	private String mPhonenumber = null;
	private int mType = HANGUP;
	public static final int HANGUP = 1; 
	
	public BlockSecondLineThread(BlockerService bs, int type, String phonenumber){
		mBlockerService = bs;
		mPhonenumber = phonenumber;
		mType = type;
	}
	
	@Override 
	public void run() {
				
		threadSleep(BlockerService.mWaitForSecondLine); //wait for second line
			
		// Only HANGUP takes any action.
		if(mType == HANGUP){
			try{
				BlockerService.mITelephony.endCall();
				mBlockerService.blockedAction(DataBase.CALL_BLOCKED, mPhonenumber, null); //hang for second line, save as blocked
			}
			catch(Exception e){
			}
		}
	}
	
	
	private void threadSleep(int msTime){
		try {
			Thread.sleep(msTime);			
			
		} catch (Exception e) {
		}
	}
}
