package link.elink.shoptag.view;

import androidx.appcompat.app.AppCompatActivity;

// Unpaid Rides: titled in the manifest with the label that opens it.
public class Credit_Menu_Activity extends AppCompatActivity {
}
