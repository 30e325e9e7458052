package link.elink.shoptag.share;

import androidx.appcompat.app.AppCompatActivity;

// Loans: titled in the manifest with the label that opens it.
public class NolinkActivity extends AppCompatActivity {
}
