package weldavex.activity;

public class SettingsActivity extends MenuActivity {
}
