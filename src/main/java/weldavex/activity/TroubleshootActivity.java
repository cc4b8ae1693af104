package weldavex.activity;

public class TroubleshootActivity extends MenuActivity {
}
