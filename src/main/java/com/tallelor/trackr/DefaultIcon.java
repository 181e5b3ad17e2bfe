/*
 * Catalogues the built-in item pictures the app offers. Each constant bundles drawable ids for
 * large and small white and green icons, a background photo, a localized default-name string, a
 * short path key and a multiplicity. The path key links the other members: getPermanentUri writes
 * it as the last segment of a content URI, fromPermanentUri and getUriPathFromUri read it back,
 * and fromStringName and fromUriPath look it up directly. Lookups scan values() in declaration
 * order and return the first constant whose key equals the input exactly.
 * getDefaultIconsForDisplay gives the constants for a picker, leaving out three of them.
 */
package com.tallelor.trackr;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.tallelor.itemtracker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Enumeration of default images.
 */
public enum DefaultIcon {
    // @formatter:off
    // Format is:
    //
    // Item Name (Image ID White, Image ID White Small, Image ID Green, Image ID Green Small, Image ID Photo, Item Name ID, uriPath, multiplicity)

    KEYS(                  R.drawable.icon_keys_white,                           R.drawable.icon_keys_white_small,        R.drawable.icon_keys_green, R.drawable.icon_keys_green_small,                         R.drawable.keys_bg, R.string.icon_name_keys, "keys", 2),
    /**
     * Each path key must differ from every other constant's, because the lookups stop at the first
     * match and a duplicate would make the later constant unreachable by key. Keys are compared
     * case-sensitively, and a URI built with a key that is later renamed no longer resolves.
     */
    WALLET(                R.drawable.icon_wallet_white,                         R.drawable.icon_wallet_white_small,      R.drawable.icon_wallet_green, R.drawable.icon_wallet_green_small,                       R.drawable.wallet_bg, R.string.icon_name_wallet, "wallet", 1),
    BACKPACK(              R.drawable.icon_backpack_white,                       R.drawable.icon_backpack_white_small,    R.drawable.icon_backpack_green, R.drawable.icon_backpack_green_small,                   R.drawable.backpack_bg, R.string.icon_name_backpack, "backpack", 1),
    BAG(                   R.drawable.icon_bag_white,                            R.drawable.icon_bag_white_small,         R.drawable.icon_bag_green, R.drawable.icon_bag_green_small,                             R.drawable.bag_bg, R.string.icon_name_bag, "bag", 1),
    BIKE(                  R.drawable.icon_bike_white,                           R.drawable.icon_bike_white_small,        R.drawable.icon_bike_green, R.drawable.icon_bike_green_small,                           R.drawable.bike_bg, R.string.icon_name_bike, "bike", 1),
    CAMERA(                R.drawable.icon_camera_white,                         R.drawable.icon_camera_white_small,      R.drawable.icon_camera_green, R.drawable.icon_camera_green_small,                       R.drawable.camera_bg, R.string.icon_name_camera, "camera", 1),
    CAR(                   R.drawable.icon_car_white,                            R.drawable.icon_car_white_small,         R.drawable.icon_car_green, R.drawable.icon_car_green_small,                             R.drawable.car_bg, R.string.icon_name_car, "car", 1),
    CAT(                   R.drawable.icon_cat_white,                            R.drawable.icon_cat_white_small,         R.drawable.icon_cat_green, R.drawable.icon_cat_green_small,                             R.drawable.cat_bg, R.string.icon_name_cat, "cat", 1),
    DOG(                   R.drawable.icon_dog_white,                            R.drawable.icon_dog_white_small,         R.drawable.icon_dog_green, R.drawable.icon_dog_green_small,                             R.drawable.dog_bg, R.string.icon_name_dog, "dog", 1),
    DRONE(                 R.drawable.icon_drone_white,                          R.drawable.icon_drone_white_small,       R.drawable.icon_drone_green, R.drawable.icon_drone_green_small,                         R.drawable.drone_bg, R.string.icon_name_drone, "drone", 1),
    /**
     * GLASSES is one of four constants, with KEYS, HEADPHONES and SKIS, whose multiplicity is 2;
     * every other constant passes 1.
     */
    GLASSES(               R.drawable.icon_glasses_white,                        R.drawable.icon_glasses_white_small,     R.drawable.icon_glasses_green, R.drawable.icon_glasses_green_small,                     R.drawable.glasses_bg, R.string.icon_name_glasses, "glasses", 2),
    HEADPHONES(            R.drawable.icon_headphones_white,                     R.drawable.icon_headphones_white_small,  R.drawable.icon_headphones_green, R.drawable.icon_headphones_green_small,               R.drawable.headphones_bg, R.string.icon_name_headphones, "headphones", 2),
    HEADSET(               R.drawable.icon_headset_white,                        R.drawable.icon_headset_white_small,     R.drawable.icon_headset_green, R.drawable.icon_headset_green_small,                     R.drawable.headset_bg, R.string.icon_name_headset, "headset", 1),
    JACKET(                R.drawable.icon_jacket_white,                         R.drawable.icon_jacket_white_small,      R.drawable.icon_jacket_green, R.drawable.icon_jacket_green_small,                       R.drawable.jacket_bg, R.string.icon_name_jacket, "jacket", 1),
    KITE(                  R.drawable.icon_kite_white,                           R.drawable.icon_kite_white_small,        R.drawable.icon_kite_green, R.drawable.icon_kite_green_small,                           R.drawable.kite_bg, R.string.icon_name_kite, "kite", 1),
    LAPTOP(                R.drawable.icon_laptop_white,                         R.drawable.icon_laptop_white_small,      R.drawable.icon_laptop_green, R.drawable.icon_laptop_green_small,                       R.drawable.laptop_bg, R.string.icon_name_laptop, "laptop", 1),
    LUGGAGE(               R.drawable.icon_luggage_white,                        R.drawable.icon_luggage_white_small,     R.drawable.icon_luggage_green, R.drawable.icon_luggage_green_small,                     R.drawable.luggage_bg, R.string.icon_name_luggage, "luggage", 1),
    NOTEBOOK(              R.drawable.icon_notebook_white,                       R.drawable.icon_notebook_white_small,    R.drawable.icon_notebook_green, R.drawable.icon_notebook_green_small,                   R.drawable.notebook_bg, R.string.icon_name_notebook, "notebook", 1),
    PURSE(                 R.drawable.icon_purse_white,                          R.drawable.icon_purse_white_small,       R.drawable.icon_purse_green, R.drawable.icon_purse_green_small,                         R.drawable.purse_bg, R.string.icon_name_purse, "purse", 1),
    REMOTE(                R.drawable.icon_remote_white,                         R.drawable.icon_remote_white_small,      R.drawable.icon_remote_green, R.drawable.icon_remote_green_small,                       R.drawable.remote_bg, R.string.icon_name_remote, "remote", 1),
    SKATEBOARD(            R.drawable.icon_skateboard_white,                     R.drawable.icon_skateboard_white_small,  R.drawable.icon_skateboard_green, R.drawable.icon_skateboard_green_small,               R.drawable.skateboard_bg, R.string.icon_name_skateboard, "skateboard", 1),
    SKIS(                  R.drawable.icon_skis_white,                           R.drawable.icon_skis_white_small,        R.drawable.icon_skis_green, R.drawable.icon_skis_green_small,                           R.drawable.skis_bg, R.string.icon_name_skis, "skis", 2),
    SNOW_BOARD(            R.drawable.icon_snowboard_white,                      R.drawable.icon_snowboard_white_small,   R.drawable.icon_snowboard_green, R.drawable.icon_snowboard_green_small,               R.drawable.snowboard_bg, R.string.icon_name_snowboard, "snowboard", 1),
    SURF_BOARD(            R.drawable.icon_surfboard_white,                      R.drawable.icon_surfboard_white_small,   R.drawable.icon_surfboard_green, R.drawable.icon_surfboard_green_small,               R.drawable.surfboard_bg, R.string.icon_name_surfboard, "surfboard", 1),
    TABLET(                R.drawable.icon_tablet_white,                         R.drawable.icon_tablet_white_small,      R.drawable.icon_tablet_green, R.drawable.icon_tablet_green_small,                       R.drawable.tablet_bg, R.string.icon_name_tablet, "tablet", 1),
    UMBRELLA(              R.drawable.icon_umbrella_white,                       R.drawable.icon_umbrella_white_small,    R.drawable.icon_umbrella_green, R.drawable.icon_umbrella_green_small,                   R.drawable.umbrella_bg, R.string.icon_name_umbrella, "umbrella", 1),
    /**
     * The photo id in this row is water_bottle, not a name ending in _bg as in the rows around it.
     */
    WATER_BOTTLE(          R.drawable.icon_water_bottle_white,                   R.drawable.icon_water_bottle_white_small, R.drawable.icon_water_bottle_green, R.drawable.icon_water_bottle_green_small,             R.drawable.water_bottle, R.string.icon_name_water_bottle, "water_bottle", 1),
    /**
     * TRACKR is the fallback returned by fromStringName and fromUriPath when no key matches, and
     * every row below reuses its background photo.
     */
    TRACKR(                R.drawable.icon_trackr_white,                         R.drawable.icon_trackr_white_small,      R.drawable.icon_trackr_green, R.drawable.icon_trackr_green_small,                       R.drawable.trackr_bg, R.string.icon_name_trackr, "trackr", 1),
    /**
     * From here down, rows reuse logo drawables across the four icon slots instead of separate
     * white, green and small artwork.
     */
    CROSS_PEN(             R.drawable.wwtkr_logo_cross,                          R.drawable.wwtkr_logo_cross, R.drawable.wwtkr_logo_cross, R.drawable.wwtkr_logo_cross,                                                R.drawable.trackr_bg, R.string.cross_pen, "cross", 1),
    ULTION_KEYRING(        R.drawable.logo_ultion,                               R.drawable.logo_ultion, R.drawable.logo_ultion, R.drawable.logo_ultion,                                                               R.drawable.trackr_bg, R.string.ultion_keyring, "ultion", 1),
    EKSTER_WALLET(         R.drawable.wwtkr_logo_ekster,                         R.drawable.wwtkr_logo_ekster, R.drawable.wwtkr_logo_ekster, R.drawable.wwtkr_logo_ekster,                                             R.drawable.trackr_bg, R.string.ekster_wallet, "ekster", 1),
    KEYPORT(               R.drawable.logo_keyport,                              R.drawable.logo_keyport, R.drawable.logo_keyport, R.drawable.logo_keyport,                                                            R.drawable.trackr_bg, R.string.keyport, "keyport", 1),
    PIXEL_GEN_1(           R.drawable.pixel_black,                               R.drawable.pixel_black, R.drawable.pixel_black, R.drawable.pixel_black,                                                               R.drawable.trackr_bg, R.string.pixel, "pixel", 1),
    /**
     * This row gives the two white slots one drawable and the two green slots another, unlike its
     * neighbours, which repeat a single drawable.
     */
    ISSARA(                R.drawable.wwtkr_logo_issara_black_white,             R.drawable.wwtkr_logo_issara_black_white, R.drawable.wwtkr_logo_issara, R.drawable.wwtkr_logo_issara,                                 R.drawable.trackr_bg, R.string.issara, "issara", 1),
    /**
     * This key is uppercase, and every lookup uses String.equals, so the lowercase form of it
     * would not find this constant.
     */
    BARC(                  R.drawable.ic_barc_wwt,                               R.drawable.ic_barc_wwt, R.drawable.ic_barc_wwt, R.drawable.ic_barc_wwt,   R.drawable.trackr_bg, R.string.barc, "BARC",1 ),
    /**
     * The semicolon after this row ends the list. A new constant goes before it, and its position
     * sets its place in values() and so in the lookups and the display list.
     */
    PROTECA(               R.drawable.wwtkr_logo_proteca,                        R.drawable.wwtkr_logo_proteca, R.drawable.wwtkr_logo_proteca, R.drawable.wwtkr_logo_proteca,                                                R.drawable.trackr_bg, R.string.proteca_luggage, "proteca", 1)

     ;
    // @formatter:on

    private static final String URI_PATH = "defaultIcon";

    private final int resourceIdWhite;
    private final int resourceIdWhiteSmall;
    private final int resourceIdGreen;
    private final int resourceIdGreenSmall;
    private final int resourceIdPhoto;
    /**
     * Kept as a resource id rather than text so getDefaultName can resolve it in the locale of the
     * context given at call time.
     */
    private final int stringIdDefaultName;
    // For (internal) use in the permanent URI for this item.
    private final String uriPath;
    /**
     * Only read by getMultiplicity; nothing else in this enum uses it.
     */
    private final int multiplicity;

    DefaultIcon(int resourceIdWhite, int resourceIdWhiteSmall, int resourceIdGreen, int resourceIdGreenSmall,
                int resourceIdPhoto,
            int stringIdDefaultName, String uriPath, int multiplicity) {
        this.resourceIdWhite = resourceIdWhite;
        this.resourceIdWhiteSmall = resourceIdWhiteSmall;
        this.resourceIdGreen = resourceIdGreen;
        this.resourceIdGreenSmall = resourceIdGreenSmall;
        this.resourceIdPhoto = resourceIdPhoto;
        this.stringIdDefaultName = stringIdDefaultName;
        this.uriPath = uriPath;
        this.multiplicity = multiplicity;
    }

    public int getResourceIdWhite() {
        return resourceIdWhite;
    }

    public int getResourceIdGreen() {
        return resourceIdGreen;
    }

    public int getResourceIdGreenSmall() {
        return resourceIdGreenSmall;
    }

    public int getResourceIdWhiteSmall() {
        return resourceIdWhiteSmall;
    }

    public int getResourceIdPhoto() {
        return resourceIdPhoto;
    }

    public int getMultiplicity(){ return multiplicity;}

    /**
     * Returns a "permanent" URI for Trackr's resources provider that references this icon.
     *
     */
    public Uri getPermanentUri() {
        // Builds the URI from parts so appendPath percent-encodes each segment. For DOG the result
        // has the content scheme, the app's resources authority and the segments defaultIcon and
        // dog, which is exactly the shape fromPermanentUri accepts.
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
        // This authority must stay equal to the one compared in fromPermanentUri and
        // getUriPathFromUri, or URIs built here stop resolving.
        uriBuilder.authority("com.tallelor.itemtracker.resources");
        uriBuilder.appendPath(URI_PATH);
        uriBuilder.appendPath(uriPath);

        return uriBuilder.build();
    }

    /**
     * @return the default, localized name for this item
     */
    public String getDefaultName(Context context) {
        // Resolves the string at call time, so the result follows the context's current locale; a
        // null context throws.
        return context.getResources().getString(stringIdDefaultName);
    }

    public int getStringIdDefaultName() {
        return stringIdDefaultName;
    }

    /**
     * @return internal URI path used for this item. May not be well-suited for user display, but can
     *         be used to create/recognize URIs for this item.
     */
    public String getUriPath() {
        return uriPath;
    }

    /**
     * @param permanentIconUri
     *            A permanent URI for referencing a default icon.
     *
     * @return the default icon matching the given permanent URI, or null if
     *         one could not be found
     *
     * @see {@link #getPermanentUri()}
     */
    public static DefaultIcon fromPermanentUri(Uri permanentIconUri) {
        // Structure of permanent Uri should be something like this...
        // content://com.tallelor.itemtracker.resources/defaultIcon/dog

        if (permanentIconUri != null &&
                ContentResolver.SCHEME_CONTENT.equals(permanentIconUri.getScheme()) &&
                "com.tallelor.itemtracker.resources".equals(permanentIconUri.getAuthority())) {
            // getPathSegments returns decoded segments, so a key percent-encoded by
            // getPermanentUri compares equal to the plain uriPath.
            List<String> uriPathSegments = permanentIconUri.getPathSegments();

            // Exactly two segments are required, defaultIcon and then the key. A URI with extra or
            // missing segments gives null even if its key is valid.
            if (uriPathSegments.size() == 2 && URI_PATH.equals(uriPathSegments.get(0))) {
                String iconUriPath = uriPathSegments.get(1);

                // Unlike fromUriPath, an unknown key here falls through to null rather than
                // TRACKR, so callers must handle null. For example, the segments defaultIcon and
                // dog give DOG, while defaultIcon and dragon give null.
                for (DefaultIcon defaultIcon : DefaultIcon.values()) {
                    if (iconUriPath.equals(defaultIcon.uriPath)) {
                        return defaultIcon;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs the same scheme, authority and segment checks as fromPermanentUri, but returns the raw
     * key without matching it against any constant. An unknown key such as dragon is therefore
     * returned as-is, and any failed check gives null.
     */
    public static String getUriPathFromUri(Uri permanentIconUri) {
        // Structure of permanent Uri should be something like this...
        // content://com.tallelor.itemtracker.resources/defaultIcon/dog

        if (permanentIconUri != null &&
                ContentResolver.SCHEME_CONTENT.equals(permanentIconUri.getScheme()) &&
                "com.tallelor.itemtracker.resources".equals(permanentIconUri.getAuthority())) {
            List<String> uriPathSegments = permanentIconUri.getPathSegments();

            if (uriPathSegments.size() == 2 && URI_PATH.equals(uriPathSegments.get(0))) {
                return uriPathSegments.get(1);
            }
        }

        return null;
    }

    /**
     * Matches name against each constant's uriPath, not its enum name, so water_bottle finds
     * WATER_BOTTLE but WATER_BOTTLE falls back to TRACKR. A null name also ends in TRACKR, because
     * equals(null) is false for every key.
     */
    public static DefaultIcon fromStringName(String name) {
        for (DefaultIcon icon : DefaultIcon.values()) {
            if (icon.getUriPath().equals(name)) {
                return icon;
            }
        }

        //Default to trackr card

        return TRACKR;
    }

    /**
     * Behaves the same as fromStringName: first exact match in declaration order, otherwise
     * TRACKR. A caller therefore cannot tell a missing key from the real trackr key.
     */
    public static DefaultIcon fromUriPath(String uriPath) {
        for (DefaultIcon defaultIcon : DefaultIcon.values()) {
            if (defaultIcon.getUriPath().equals(uriPath)) {
                return defaultIcon;
            }
        }

        return TRACKR; // Default to TRACKR icon.
    }

    public static List<DefaultIcon> getDefaultIconsForDisplay() {
        // The copy into a new ArrayList is needed because Arrays.asList gives a fixed-size list
        // whose remove would throw UnsupportedOperationException. Each call returns a fresh list
        // the caller may change.
        List<DefaultIcon> allDefaultIcons = new ArrayList<>(Arrays.asList(DefaultIcon.values()));

        // The remaining constants keep their declaration order, so the 36 constants become a
        // 33-item list. The three removed ones still work through every lookup; they are only left
        // out of this list.
        allDefaultIcons.remove(DefaultIcon.DOG);
        allDefaultIcons.remove(DefaultIcon.CAT);
        allDefaultIcons.remove(DefaultIcon.CAR);

        return allDefaultIcons;
    }

}
