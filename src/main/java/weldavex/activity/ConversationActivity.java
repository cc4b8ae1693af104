package weldavex.activity;

public class ConversationActivity extends MenuActivity {
}
