package link.elink.shoptag.view;

import androidx.appcompat.app.AppCompatActivity;

// Boda Expenses: titled in the manifest with the label that opens it.
public class Expenses_Menu_Activity extends AppCompatActivity {
}
