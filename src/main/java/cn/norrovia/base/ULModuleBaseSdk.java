/*
 * Abstract base of every module that NorroViaManager creates. Subclasses implement the lifecycle,
 * JSON and pay hooks, and this class supplies the shared pay flow. onOpenPay(JsonValue) looks up
 * the game's payId in this channel's pay table from the config and passes the matching payCode to
 * the subclass's protected onOpenPay. The subclass reports back through payResult, which sends
 * "/c/payResult" to the game unless dispatch is stopped, then calls onPayResult.
 */
package cn.norrovia.base;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * 模块基类：NorroViaManager按配置创建模块并调用onInitModule
 */
public abstract class ULModuleBaseSdk {

    public static final int PAY_PRIORITY_CHANNEL = 1;

    public enum payState {
        /**
         * payResult sends the code as "code" and the constant's name as "msg", so renaming a
         * constant changes what the game receives.
         */
        paySuccess(1), payFailed(0), payCancel(2);

        private final int code;

        payState(int code) {
            this.code = code;
        }
    }

    public enum exitState {
    }

    public enum sortLoopLevel {
    }

    public static class ULPriority {
        private int payPriority;
        private int exitPriority;

        public void setPayPriority(int payPriority) {
            this.payPriority = payPriority;
        }

        public void setExitPriority(int exitPriority) {
            this.exitPriority = exitPriority;
        }
    }

    public static class ULPayRequestInfo {
        private final String payCode;
        private final JsonValue payParams;

        public ULPayRequestInfo(String payCode, JsonValue payParams) {
            this.payCode = payCode;
            this.payParams = payParams;
        }

        public String getPayCode() {
            return payCode;
        }

        public JsonValue getPayParams() {
            return payParams;
        }
    }

    protected final ULPriority ulPriority = new ULPriority();

    public abstract void onCreate();

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String onJsonAPI(String jsonString);

    public abstract String onJsonRpcCall(String jsonString);

    public abstract JsonObject onResultChannelInfo(JsonObject jsonData);

    public abstract String getChannelPayInfoObjKey();

    public abstract sortLoopLevel getSortLevel();

    public abstract void onPayResult(payState state);

    public abstract void onExitGame(JsonValue jsonValue);

    public abstract void onExitGameResult(exitState state);

    public abstract void onOpenMoreGame(JsonValue jsonData);

    protected abstract void onOpenPay(ULPayRequestInfo payRequestInfo, boolean isStopDispatch);

    /**
     * 配置中本渠道的计费点：{payId: {"payCode", "price"(分), "consumable", ...}}
     */
    public JsonObject getPayInfoObj() {
        // The config key comes from the subclass, so each channel reads its own table. An absent
        // key gives an empty object, and a present value that is not an object makes asObject
        // throw.
        return ULTool.GetJsonValObject(NorroViaManager.getConfig(), getChannelPayInfoObjKey(), new JsonObject());
    }

    /**
     * 游戏的支付请求 {"payId", "userData"}
     */
    public void onOpenPay(JsonValue payParams) {
        String payId = ULTool.GetJsonVal(payParams.asObject(), "payId", "");
        // An unknown payId gives null here. GetJsonVal then turns that null into an empty payCode,
        // which the subclass receives.
        JsonObject payInfoItemObj = ULTool.GetJsonValObject(getPayInfoObj(), payId, null);
        // The request keeps the game's original params, so the payId and userData can be echoed
        // back in the result.
        onOpenPay(new ULPayRequestInfo(ULTool.GetJsonVal(payInfoItemObj, "payCode", ""), payParams), false);
    }

    public void payResult(payState state, JsonObject payParams, boolean isStopDispatch) {
        if (!isStopDispatch) {
            JsonObject result = new JsonObject();
            // Example: payCancel with params {"payId":"1","userData":"u1"} produces
            // {"code":2,"msg":"payCancel","payId":"1","userData":"u1"}, which is the message
            // BillingTest expects.
            result.set("code", state.code);
            result.set("msg", state.name());
            result.set("payId", ULTool.GetJsonVal(payParams, "payId", ""));
            result.set("userData", ULTool.GetJsonVal(payParams, "userData", ""));
            NorroViaManager.JsonRpcCall("/c/payResult", result);
        }
        // onPayResult runs even when dispatch is stopped, so the subclass learns every outcome.
        onPayResult(state);
    }
}
