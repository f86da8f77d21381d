/*
 * Shows a plain-text document downloaded from the URL in the "txturl" extra, titled with the
 * "txtname" extra both in the layout's title view and in the action bar when one exists. The
 * download runs asynchronously through OkHttp while a progress bar shows; each outcome switches to
 * the UI thread to hide the bar and show either the body text or an error carrying the exception
 * message or HTTP status. A null or empty URL shows a toast and closes the screen.
 */
package sollenia.sollenia.sp.Activity;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import sollenia.sollenia.sp.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class XieyiActivity extends AppCompatActivity {

    private TextView tvTitle, tvContent;
    private ProgressBar progressBar;
    private OkHttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);

        initViews();
        // Created before loadTxtContent, which uses it right away.
        httpClient = new OkHttpClient();

        // 从Intent获取参数
        String txtUrl = getIntent().getStringExtra("txturl");
        String txtName = getIntent().getStringExtra("txtname");

        // A null or empty URL ends the activity; txtName is not checked and may be null.
        if (txtUrl != null && !txtUrl.isEmpty()) {
            setTitle(txtName);
            loadTxtContent(txtUrl);
        } else {
            Toast.makeText(this, "缺少必要的参数", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * Overloads Activity.setTitle(CharSequence); a String argument picks this more specific
     * version.
     */
    private void setTitle(String txtName) {
        tvTitle.setText(txtName);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(txtName);
        }
    }

    private void loadTxtContent(String txtUrl) {
        progressBar.setVisibility(android.view.View.VISIBLE);

        Request request = new Request.Builder()
                .url(txtUrl)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so view changes are routed through
                // runOnUiThread.
                runOnUiThread(() -> {
                    progressBar.setVisibility(android.view.View.GONE);
                    tvContent.setText("加载失败: " + e.getMessage());
                    Toast.makeText(XieyiActivity.this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The whole body is read here, off the UI thread, because reading it blocks on
                    // network I/O.
                    final String content = response.body().string();
                    runOnUiThread(() -> {
                        progressBar.setVisibility(android.view.View.GONE);
                        tvContent.setText(content);
                    });
                } else {
                    // A non-2xx status is shown as the code itself; for example, 404 yields "加载失败:
                    // 404".
                    response.close();
                    runOnUiThread(() -> {
                        progressBar.setVisibility(android.view.View.GONE);
                        tvContent.setText("加载失败: " + response.code());
                        Toast.makeText(XieyiActivity.this, "加载失败: " + response.code(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
}
