/*
 * Models an ID card recognition response for Gson: card_info is mapped into typed fields, while
 * card_result is kept as a raw JsonObject for callers to read key by key.
 */
package com.tencent.app.ocr.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import com.baidu.ocr.sdk.model.Location;

public class IDCardInfo {
    @SerializedName("card_info")
    private CardInfo cardInfo;

    /**
     * Left unparsed, so its keys are not checked here; it stays null if the response lacks this
     * key.
     */
    @SerializedName("card_result")
    private JsonObject cardResult;

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public JsonObject getCardResult() {
        return cardResult;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setCardResult(JsonObject cardResult) {
        this.cardResult = cardResult;
    }

    /**
     * Typed part of the response; each field's JSON key is set by its SerializedName.
     */
    public static class CardInfo {
        // 证件类型
        @SerializedName("card_type")
        private String cardType;

        // 朝向
        @SerializedName("direction")
        private int direction;

        // 身份证号码类型
        @SerializedName("idcard_number_type")
        private int idcardNumberType;

        // 图像状态
        @SerializedName("image_status")
        private String imageStatus;

        // 身份证位置
        @SerializedName("card_location")
        private Location location;

        // 身份证风险类型
        @SerializedName("risk_type")
        private String riskType;

        public String getCardType() {
            return cardType;
        }

        /**
         * Returns 0 when the response omits direction, since Gson leaves a missing primitive at
         * its default; the same holds for getIdcardNumberType.
         */
        public int getDirection() {
            return direction;
        }

        public int getIdcardNumberType() {
            return idcardNumberType;
        }

        public String getImageStatus() {
            return imageStatus;
        }

        /**
         * The card's box in the image, read from card_location.
         */
        public Location getLocation() {
            return location;
        }

        public String getRiskType() {
            return riskType;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public void setIdcardNumberType(int idcardNumberType) {
            this.idcardNumberType = idcardNumberType;
        }

        public void setImageStatus(String imageStatus) {
            this.imageStatus = imageStatus;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setRiskType(String riskType) {
            this.riskType = riskType;
        }
    }
}
