// Stand-in for com.kakao.kakaolink.v2.KakaoLinkService (Kakao SDK KakaoLink v2, not served here).
// sendCustom takes a share of a custom template (template id and its arguments) and answers on the main
// thread as the service does: onSuccess for a share it accepts, onFailure when the template id is missing.
package com.kakao.kakaolink.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

public class KakaoLinkService {
    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    public void sendCustom(Context context, final String templateId, final Map<String, String> templateArgs,
                           final ResponseCallback<KakaoLinkResponse> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (templateId == null || templateId.isEmpty()) {
                    callback.onFailure(new ErrorResult("template_id is required"));
                } else {
                    callback.onSuccess(new KakaoLinkResponse(templateId, templateArgs));
                }
            }
        });
    }
}
