package sollenia.sollenia.sp.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import sollenia.sollenia.sp.R;

/**
 * Shows the HTML page at the "txturl" extra (user agreement, privacy policy and the like), titled
 * with the "txtname" extra.
 */
public class XyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xy);

        ImageView btnBack = findViewById(R.id.btn_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        WebView webView = findViewById(R.id.webview);

        btnBack.setOnClickListener(v -> finish());
        tvTitle.setText(getIntent().getStringExtra("txtname"));

        // 在本页内打开链接，而不是跳到浏览器
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("txturl"));
    }
}
