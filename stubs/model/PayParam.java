/* Stand-in for the pay SDK's order parameters, passed to the pay page as extra "PayParam". */
package model;

import java.io.Serializable;

/**
 * Holds order fields set one at a time through setters; only the trade number can be read back.
 */
public class PayParam implements Serializable {
    private String outTradeNo, tradeName, description, userId, appKey, payParams, cardNo;
    private Long totalFee;

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void setTradeName(String tradeName) {
        this.tradeName = tradeName;
    }

    public void setTotalFee(Long totalFee) {
        this.totalFee = totalFee;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setPayParams(String payParams) {
        this.payParams = payParams;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
