/* Stand-in for the pay SDK's pay type codes. */
package model;

public enum PayType {
    TR_PAY_TYPE_ALIPAY(1), TR_PAY_TYPE_WEIXIN(2);

    private final int code;

    PayType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
