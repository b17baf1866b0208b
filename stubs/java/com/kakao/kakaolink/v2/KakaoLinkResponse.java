// Stand-in for com.kakao.kakaolink.v2.KakaoLinkResponse (Kakao SDK, not served here): the answer to an
// accepted share, holding the template and arguments that were sent.
package com.kakao.kakaolink.v2;

import java.util.Map;

public class KakaoLinkResponse {
    private final String templateId;
    private final Map<String, String> templateArgs;

    KakaoLinkResponse(String templateId, Map<String, String> templateArgs) {
        this.templateId = templateId;
        this.templateArgs = templateArgs;
    }

    @Override
    public String toString() {
        return "KakaoLinkResponse{template_id=" + templateId + ", template_args=" + templateArgs + "}";
    }
}
