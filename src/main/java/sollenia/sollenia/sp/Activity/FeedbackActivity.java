/*
 * Sends text typed by the user to the backend as a query parameter on a GET request, using a
 * Volley queue kept in a static field, and reports the outcome with a toast.
 */
package sollenia.sollenia.sp.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.api.ApiClient;

public class FeedbackActivity extends AppCompatActivity {

    private EditText etFeedbackContent;
    private Button btnSubmitFeedback;
    /** One queue for the app's lifetime, so each opening does not start new worker threads. */
    private static RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        initEvents();
        // The application context keeps this activity out of the static queue. Setting the click
        // listener before this line is fine, because no click is handled until onCreate returns.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
    }

    private void initViews() {
        etFeedbackContent = findViewById(R.id.et_feedback_content);
        btnSubmitFeedback = findViewById(R.id.btn_submit_feedback);
    }

    private void initEvents() {
        btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // Because the text is trimmed, input made only of whitespace counts as empty and is
        // rejected.
        String content = etFeedbackContent.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 构建完整的API URL，使用ApiClient中的BASE_URL
        String url = ApiClient.BASE_URL + "/api.php/gg/fkjson_add?content=" + Uri.encode(content);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any response body counts as success. The field is cleared only here, so
                        // on failure the text stays for another try.
                        Toast.makeText(FeedbackActivity.this, "反馈提交成功", Toast.LENGTH_SHORT).show();
                        etFeedbackContent.setText("");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(FeedbackActivity.this, "反馈提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });

        // Volley delivers both callbacks on the main thread, so they can show toasts and edit the
        // field directly.
        requestQueue.add(stringRequest);
    }
}
