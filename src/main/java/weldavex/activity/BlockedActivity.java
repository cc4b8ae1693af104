package weldavex.activity;

public class BlockedActivity extends MenuActivity {
}
