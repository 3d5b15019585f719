/*
 * Tightens the base request check for app clients. After super.logReq passes, a missing or empty
 * X-APP-Ver or X-Device-ID header sets 400, logs an error description and returns false. It
 * returns true only when both headers are present.
 */
package net.zenbebex.http;

import java.io.IOException;

import net.zenbebex.util.StringUtil;

public class AppAPI extends RestAPI {

    @Override
    protected boolean logReq(APIContext apiCtx) throws IOException {
        if (!super.logReq(apiCtx)) {
            return false;
        }

        String appVer = apiCtx.header("X-APP-Ver");
        if (StringUtil.isNullOrEmpty(appVer)) {
            apiCtx.badRequest("X-APP-Ver nullOrEmpty");
            return false;
        }

        String deviceId = apiCtx.header("X-Device-ID");
        if (StringUtil.isNullOrEmpty(deviceId)) {
            apiCtx.badRequest("X-Device-ID nullOrEmpty");
            return false;
        }

        return true;
    }

}
