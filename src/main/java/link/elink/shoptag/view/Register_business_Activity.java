package link.elink.shoptag.view;

import androidx.appcompat.app.AppCompatActivity;

// My Boda: titled in the manifest with the label that opens it.
public class Register_business_Activity extends AppCompatActivity {
}
