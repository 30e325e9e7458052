package link.elink.shoptag.share;

import androidx.appcompat.app.AppCompatActivity;

// Home: titled in the manifest with the label that opens it.
public class HomeActivity extends AppCompatActivity {
}
