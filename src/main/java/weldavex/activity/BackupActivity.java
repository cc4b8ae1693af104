package weldavex.activity;

public class BackupActivity extends MenuActivity {
}
