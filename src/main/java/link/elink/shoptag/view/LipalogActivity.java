package link.elink.shoptag.view;

import androidx.appcompat.app.AppCompatActivity;

// Boda Income: titled in the manifest with the label that opens it.
public class LipalogActivity extends AppCompatActivity {
}
