/*
 * Menu node kinds, each paired with the lowercase string that identifies it in menu JSON. The
 * static block assigns these strings, and decideType maps a string back to its constant. isHeader
 * groups SPACER and CREDITS, and hasPostContent groups MOSAIC, TABLE and DETAIL_GALLERY.
 */
package com.pelsavik.optimum.android.helper.menu;

public enum MenuType {
    EMPTY, MOSAIC, TABLE, MAP, DETAIL_MAP_AND_INFO, DETAIL_GALLERY, ASSET, PREMIUM, FIDELITY, ASSET_SLIDESHOW,
    SETTINGS, SPACER, ELENCO_SEDI, ELENCO_PARCHEGGI, SHOP_FOR_SEDE, WISHLIST, ORDER_LIST, NOTICE_LIST,
    ELENCO_CARRELLI, CREDITS, CUSTOM_CLICK_BEHAVIOUR, EXTERNAL_LINK, ECOMMERCE, CALENDAR_LIST, NOTIFICHE,
    ALPINE;

    static {
        EMPTY.strValue = "empty";
        MOSAIC.strValue = "mosaic";
        TABLE.strValue = "table";
        MAP.strValue = "map";
        DETAIL_MAP_AND_INFO.strValue = "detail_map_and_info";
        DETAIL_GALLERY.strValue = "detail_gallery";
        ASSET.strValue = "asset";
        PREMIUM.strValue = "premium";
        FIDELITY.strValue = "fidelity";
        ASSET_SLIDESHOW.strValue = "asset_slideshow";
        SETTINGS.strValue = "settings";
        SPACER.strValue = "spacer";
        ELENCO_SEDI.strValue = "elenco_sedi";
        ELENCO_PARCHEGGI.strValue = "elenco_parcheggi";
        SHOP_FOR_SEDE.strValue = "shop_for_sede";
        WISHLIST.strValue = "wishlist";
        ORDER_LIST.strValue = "order_list";
        NOTICE_LIST.strValue = "notice_list";
        ELENCO_CARRELLI.strValue = "elenco_carrelli";
        ECOMMERCE.strValue = "ecommerce";
        CREDITS.strValue = "credits";
        CUSTOM_CLICK_BEHAVIOUR.strValue = "custom_click_behaviour";
        EXTERNAL_LINK.strValue = "external_link";
        CALENDAR_LIST.strValue = "calendar_list";
        NOTIFICHE.strValue = "notifiche";
        ALPINE.strValue = "alpine";
    }

    /**
     * Linear scan using exact, case-sensitive comparison. Any unmatched value returns EMPTY,
     * including null: for example, "mosaic" gives MOSAIC, but "Mosaic" gives EMPTY.
     */
    public static MenuType decideType(String strType) {
        final MenuType[] values;
        final int length = (values = values()).length;
        for (int i = 0; i < length; i++) {
            final MenuType type = values[i];
            if (type.strValue.equals(strType)) {
                return type;
            }
        }

        return MenuType.EMPTY;
    }

    /**
     * Only SPACER and CREDITS count as headers, and every other type returns false.
     */
    public static boolean isHeader(MenuType type) {
        return (type == SPACER || type == CREDITS);
    }

    public static boolean hasPostContent(MenuType menuType)
    {
        for (MenuType type : new MenuType[]{MOSAIC,
                                            TABLE,
                                            DETAIL_GALLERY}) {
            if (menuType == type)
                return true;
        }
        return false;
    }

    /**
     * Holds the string for toValue and decideType. It is assigned only in the static block.
     */
    private String strValue;

    public String toValue() {
        return strValue;
    }
}
