package weldavex.activity;

public class ContactsActivity extends MenuActivity {
}
