package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.AppServerResponse;

import java.util.List;
import java.util.Map;

/**
 * Response of get_rewards_spec_v2: the reward brands and their items.
 */
public class GetRewardsSpecV2Response extends AppServerResponse {

    public static class BrandItem {
        public String utid;
        public String rewardName;
        public String rewardType;
        public String valueType;
        public float faceValue;
        public float minValue;
        public float maxValue;
        public String currencyCode;

        @Override
        public String toString() {
            return "BrandItem [utid=" + utid + ", rewardName=" + rewardName + ", rewardType=" + rewardType
                    + ", valueType=" + valueType + ", faceValue=" + faceValue + ", minValue=" + minValue + "]";
        }
    }

    public static class Brand {
        public String brandKey;
        public String brandName;
        public String description;
        public String disclaimer;
        public Map<String, String> imageUrls;
        public List<BrandItem> items;

        @Override
        public String toString() {
            return "Brand [brandKey=" + brandKey + ", brandName=" + brandName + ", items=" + items + "]";
        }
    }

    public List<Brand> brands;

    @Override
    public String toString() {
        return "GetRewardsSpecV2Response [brands=" + brands + "]";
    }
}
