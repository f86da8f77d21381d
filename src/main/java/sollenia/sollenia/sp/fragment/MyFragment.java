/*
 * Builds the "my" page: a horizontal strip of recent play history, a native ad slot, and a set of
 * rows that each open another screen. onCreateView fetches the Room DAO and sets up the list
 * adapter before onResume runs. onResume reloads the ad and the history each time the page becomes
 * visible. History is read on a plain background thread and handed back to the main thread through
 * the host activity. When the list is empty, the whole history block is hidden.
 */
package sollenia.sollenia.sp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.FavoriteActivity;
import sollenia.sollenia.sp.Activity.FeedbackActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.SettingsActivity;
import sollenia.sollenia.sp.Activity.XieyiActivity;
import sollenia.sollenia.sp.Activity.XyActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdHelper;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.adapter.HorizontalHistoryAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.PlayHistory;

public class MyFragment extends Fragment {
    /**
     * Tag used by the ad-loading logs; the history logs use the literal "MyFragment" tag instead.
     */
    private static final String TAG = "hhhssaa321336699"; // 调试标签
    private HorizontalHistoryAdapter horizontalHistoryAdapter;
    private RecyclerView rvHistoryList;
    private LinearLayout historyContainer;
    private FrameLayout nativeAdContainer; // 信息流广告容器
    /**
     * Set in onCreateView and read from the background thread in loadHistoryData, so it must exist
     * before onResume fires.
     */
    private PlayHistoryDao playHistoryDao;
    private AppDatabase appDatabase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // 初始化数据库
        appDatabase = AppDatabase.getDatabase(requireContext());
        playHistoryDao = appDatabase.playHistoryDao();

        // initViews must run before any onResume, because loadHistoryData touches
        // horizontalHistoryAdapter and historyContainer, which are only assigned there.
        initViews(view);
        setupClickListeners(view);
        return view;
    }

    private void initViews(View view) {
        rvHistoryList = view.findViewById(R.id.rv_history_list);
        historyContainer = view.findViewById(R.id.iv_lishijilu);
        nativeAdContainer = view.findViewById(R.id.native_ad_container); // 绑定信息流容器

        // 水平线性布局，横向滑动
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );
        rvHistoryList.setLayoutManager(layoutManager);
        // With no item animator, each updateData call swaps the items in place without change or
        // fade animations.
        rvHistoryList.setItemAnimator(null);

        // 初始化适配器
        horizontalHistoryAdapter = new HorizontalHistoryAdapter(getContext(), null);
        // The adapter starts with a null list and gets real data only when loadHistoryData calls
        // updateData.
        rvHistoryList.setAdapter(horizontalHistoryAdapter);
    }

    /**
     * 加载信息流广告
     */
    private void loadNativeAd() {
        // Skips loading when the fragment is detached or AdManager reports no ad config, and logs
        // which of the two conditions failed.
        if (getActivity() == null || !AdManager.hasAdConfig()) {
            Log.d(TAG, "无法加载信息流广告: activity=" + (getActivity() != null) + ", hasConfig=" + AdManager.hasAdConfig());
            return;
        }

        // 获取屏幕宽度，转换为dp（减去左右边距，假设总边距32dp）
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the screen width to dp, then subtracts 32dp of side margin. For example, 1080px
        // at density 3.0 gives 360dp, so the ad is 328dp wide.
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        float adWidthDp = screenWidthDp - 32;

        // The ad is rendered into nativeAdContainer. The callbacks only log, so a failed load
        // leaves the container as it was.
        AdHelper.loadNativeExpressAd(getActivity(), nativeAdContainer, adWidthDp, 0, new AdHelper.NativeAdCallback() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "个人中心信息流广告展示成功");
            }

            @Override
            public void onAdFailed(String errorMsg) {
                Log.d(TAG, "个人中心信息流广告加载失败: " + errorMsg);
            }
        });
    }

    private void setupClickListeners(View view) {
        // 设置按钮
        LinearLayout settingsButton = view.findViewById(R.id.tv_settings);
        // The settings row and the title bar are not null-checked, so the layout must contain
        // tv_settings and title_bar or this throws a NullPointerException.
        settingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        });

        // 标题栏点击
        FrameLayout titleBar = view.findViewById(R.id.title_bar);
        titleBar.setOnClickListener(v -> {
            // 跳转到播放记录页面
            Intent intent = new Intent(getActivity(), PlayHistoryActivity.class);
            startActivity(intent);
        });

        // 我的收藏
        LinearLayout tvMyFavorites = view.findViewById(R.id.tv_my_favorites);
        // The remaining rows are null-checked, so the layout may leave any of them out without
        // crashing.
        if (tvMyFavorites != null) {
            tvMyFavorites.setOnClickListener(v -> {
                // 跳转到收藏页面
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivity(intent);
            });
        }
        // 我的缓存
        LinearLayout tvMyCache = view.findViewById(R.id.tv_my_cache);
        if (tvMyCache != null) {
            tvMyCache.setOnClickListener(v -> {
                // 跳转到缓存页面
                Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
                startActivity(intent);
            });
        }
        // 用户协议
        LinearLayout userAgreementLayout = view.findViewById(R.id.user_agreement_layout);
        if (userAgreementLayout != null) {
            userAgreementLayout.setOnClickListener(v -> {
                // 跳转到用户协议页面
                Intent intent = new Intent(getActivity(), XyActivity.class);
                // XyActivity receives the page to show under the "txturl" extra and its title
                // under "txtname". The four agreement rows differ only in these two values.
                intent.putExtra("txturl", "https://agreements.example/xieyi/yonghuxieyi-quankan.html");
                intent.putExtra("txtname", "用户协议");
                startActivity(intent);
            });
        }
        // 隐私条款
        LinearLayout privacyPolicyLayout = view.findViewById(R.id.privacy_policy_layout);
        if (privacyPolicyLayout != null) {
            privacyPolicyLayout.setOnClickListener(v -> {
                // 跳转到隐私条款页面
                Intent intent = new Intent(getActivity(), XyActivity.class);
                intent.putExtra("txturl", "https://agreements.example/xieyi/yszc-quankan.html");
                intent.putExtra("txtname", "隐私政策");
                startActivity(intent);
            });
        }
        // 个人信息收集清单
        LinearLayout personalInfoLayout = view.findViewById(R.id.personal_info_layout);
        if (personalInfoLayout != null) {
            personalInfoLayout.setOnClickListener(v -> {
                // 跳转到个人信息收集清单页面
                Intent intent = new Intent(getActivity(), XyActivity.class);
                // This row and the third-party row build their address from ApiClient.BASE_URL,
                // while the two rows above use fixed addresses.
                intent.putExtra("txturl", ApiClient.BASE_URL + "/xy/个人收集信息清单.html");
                intent.putExtra("txtname", "个人收集信息清单");
                startActivity(intent);
            });
        }
        // 第三方共享信息清单
        LinearLayout thirdPartyLayout = view.findViewById(R.id.third_party_layout);
        if (thirdPartyLayout != null) {
            thirdPartyLayout.setOnClickListener(v -> {
                // 跳转到第三方共享信息清单页面
                Intent intent = new Intent(getActivity(), XyActivity.class);
                intent.putExtra("txturl", ApiClient.BASE_URL + "/xy/第三方共享信息清单.html");
                intent.putExtra("txtname", "第三方共享信息清单");
                startActivity(intent);
            });
        }
        // 关于我们
        LinearLayout aboutUsLayout = view.findViewById(R.id.about_us_layout);
        if (aboutUsLayout != null) {
            aboutUsLayout.setOnClickListener(v -> {
                // 跳转到关于我们页面
                Intent intent = new Intent(getActivity(), XieyiActivity.class);
                // "About us" opens XieyiActivity, not XyActivity, with a .txt resource, but uses
                // the same "txturl"/"txtname" extras.
                intent.putExtra("txturl", ApiClient.BASE_URL + "/application/api/controller/99/xie/关于我们.txt");
                intent.putExtra("txtname", "关于我们");
                startActivity(intent);
            });
        }
        // 用户反馈
        LinearLayout userFeedbackLayout = view.findViewById(R.id.user_feedback_layout);
        if (userFeedbackLayout != null) {
            userFeedbackLayout.setOnClickListener(v -> {
                // 跳转到用户反馈页面
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 加载信息流广告
        loadNativeAd();
        // 每次页面可见时更新播放历史
        loadHistoryData();
    }

    private void loadHistoryData() {
        // The DAO query runs off the main thread, because Room rejects main-thread queries by
        // default. A new thread is started on each resume.
        new Thread(() -> {
            // 从数据库获取最近20条历史记录
            List<PlayHistory> historyList = playHistoryDao.getRecentPlayHistory(20);
            // 空安全处理
            if (historyList == null) {
                // A null result is treated as no history, so the size and isEmpty calls below
                // cannot throw.
                historyList = Collections.emptyList();
            }
            Log.d("MyFragment", "加载历史记录：size=" + historyList.size());

            // 打印每条记录的内容，方便调试
            if (!historyList.isEmpty()) {
                for (PlayHistory history : historyList) {
                    Log.d("MyFragment", "记录：videoId=" + history.getVideoId() +
                            ", name=" + history.getVideoName() +
                            ", cover=" + (history.getCoverImage() != null ? "已设置" : "null"));
                }
            }

            // 切换到主线程更新UI（页面已离开时不再更新）
            List<PlayHistory> finalHistoryList = historyList;
            Activity activity = getActivity();
            // If the fragment was detached while the query ran, getActivity is null and the result
            // is dropped without touching the UI.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                horizontalHistoryAdapter.updateData(finalHistoryList);
                // 无历史记录时隐藏整个容器
                historyContainer.setVisibility(finalHistoryList.isEmpty() ? View.GONE : View.VISIBLE);
                Log.d("MyFragment", "历史记录 UI 更新完成，容器可见性：" + (historyContainer.getVisibility() == View.VISIBLE ? "可见" : "隐藏"));
            });
        }).start();
    }

}
