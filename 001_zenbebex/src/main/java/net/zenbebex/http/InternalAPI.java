/*
 * Adds caller checks to the base request check. The X-Caller header must name a Caller registered
 * in CallerFactory, and X-Signature must be present and decode from Base64. Each failure sets 400
 * with a logged description and returns false. On success, the decoded bytes are stored under the
 * SIGNATURE request attribute, where attrAsBytesArr can read them.
 */
package net.zenbebex.http;

import java.io.IOException;

import net.zenbebex.util.BytesUtil;
import net.zenbebex.util.StringUtil;

public class InternalAPI extends RestAPI {

    public static final String SIGNATURE = "signature";

    @Override
    protected boolean logReq(APIContext apiCtx) throws IOException {
        if (!super.logReq(apiCtx)) {
            return false;
        }

        //check caller
        String callerCode = apiCtx.header("X-Caller");
        if (StringUtil.isNullOrEmpty(callerCode)) {
            apiCtx.badRequest("X-Caller nullOrEmpty");
            return false;
        }

        // The code is logged before the lookup, so a rejected unknown caller still appears in the
        // record.
        apiCtx.log("X-Caller", callerCode);

        Caller caller = CallerFactory.INSTANCE.get(callerCode);
        if (null == caller) {
            apiCtx.badRequest("Invalid X-Caller");
            return false;
        }

        //get signature
        String signature = apiCtx.header("X-Signature");
        if (StringUtil.isNullOrEmpty(signature)) {
            apiCtx.badRequest("X-Signature nullOrEmpty");
            return false;
        }

        // An IllegalArgumentException from decoding becomes a 400 response instead of propagating.
        try {
            apiCtx.attr(SIGNATURE, BytesUtil.fromBase64String(signature));
        } catch (IllegalArgumentException ex) {
            apiCtx.badRequest("Invalid X-Signature");
            return false;
        }

        return true;
    }
}
