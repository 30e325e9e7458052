package link.elink.shoptag.share;

import androidx.appcompat.app.AppCompatActivity;

// Boda Reports: titled in the manifest with the label that opens it.
public class RegisterActivity extends AppCompatActivity {
}
