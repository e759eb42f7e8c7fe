/*
 * Describes one embroidery hoop by identifier, name, type code, brand and size in millimetres,
 * built either from plain values or from a JSON entry. Both full constructors pass the type code
 * through a switch that picks a drawable. They also pass it through a parser that derives format,
 * availability and sewing-area text from the part after "_HOOP_TYPE_". The size getters turn the
 * millimetre values into display text and an aspect ratio. The no-argument constructor skips both
 * derivations, leaving format null and image id 0.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import com.callatia.husqvarnaviking.embroiderymonitor.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Hoop {
    private int id;
    private String name;
    private String hoopType;
    private String hoopBrand;
    private String sewingAreaSize;
    private HoopFormat hoopFormat;
    private int imageId;
    private boolean available;
    private double widthInMillimeter;
    private double heightInMillimeter;

    public Hoop() {
        this.id = -1;
        this.name = "";
        this.hoopType = "";
        this.hoopBrand = "";
        this.widthInMillimeter = 0.0;
        this.heightInMillimeter = 0.0;
    }

    public Hoop(int id, String name, String hoopType, String hoopBrand, double widthInMillimeter, double heightInMillimeter) {
        this.id = id;
        this.name = name;
        this.hoopType = hoopType;
        this.hoopBrand = hoopBrand;
        this.widthInMillimeter = widthInMillimeter;
        this.heightInMillimeter = heightInMillimeter;
        // Image lookup runs before the parser; an unknown type code yields -1, and a null code
        // throws from the string switch before extractExtraInfo is reached.
        this.imageId = setImageIdFromHoopType(this.hoopType);
        extractExtraInfo(this.hoopType);
    }
    /**
     * The brand comes from the caller, not from the entry. If a key is missing or mistyped, the
     * JSONException is printed, and fields after the failing read keep their defaults, so format
     * stays null and image id stays 0.
     */
    public Hoop(JSONObject jsonObject, String hoopBrand) {
        try {
            this.id = jsonObject.getInt("identifier");
            this.name = jsonObject.getString("name");
            this.hoopType = jsonObject.getString("hoop-type");
            this.hoopBrand = hoopBrand;
            this.widthInMillimeter = jsonObject.getDouble("widthInMillimeter");
            this.heightInMillimeter = jsonObject.getDouble("heightInMillimeter");

            this.imageId = setImageIdFromHoopType(this.hoopType);
            extractExtraInfo(this.hoopType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Derives the hoop format, availability and sewing area size from the hoop type name.
    private void extractExtraInfo(String hoopType) {
        if (hoopType != null && !hoopType.isEmpty()) {
            String delimiter = "_HOOP_TYPE_";
            // split takes a regex, but this delimiter has no special characters, so it matches
            // literally; a code without it yields one part and falls through to the fallback
            // below.
            String[] hoopTypeParts = hoopType.split(delimiter);
            if (hoopTypeParts.length > 1) {
                // Example: "SP_HOOP_TYPE_170X100E" splits into "SP" and "170X100E", which becomes
                // "170x100E", matches E, and gives ENDLESS, available, with sewing area
                // "170x100E".
                String formatType = hoopTypeParts[1].replace("X", "x");
                // Letters are tested in the order D, E, T, M, and the first hit wins, so a part
                // containing both D and E counts as DIAMETER; "150X150T" gives TEXTURE. The X-to-x
                // change only affects the stored size text, since X is none of the tested letters.
                if (formatType.contains("D")) {
                    hoopFormat = HoopFormat.DIAMETER;
                    available = false;
                } else if (formatType.contains("E")) {
                    hoopFormat = HoopFormat.ENDLESS;
                    available = true;
                } else if (formatType.contains("T")) {
                    hoopFormat = HoopFormat.TEXTURE;
                    available = true;
                } else if (formatType.contains("M")) {
                    hoopFormat = HoopFormat.METAL;
                    available = false;
                } else {
                    hoopFormat = HoopFormat.NORMAL;
                    available = true;
                }
                sewingAreaSize = formatType;
                return;
            }
        }
        // Reached for null, empty or undelimited codes; available is not touched here, so it keeps
        // its prior value, which is false for a new hoop.
        hoopFormat = HoopFormat.NORMAL;
        sewingAreaSize = "NONE";
    }

    // Getting the drawable resources from the hoop type name. Can throw an exception.
    private int setImageIdFromHoopType(String hoopType) {
        // Exact, case-sensitive match on the full code; any other code, such as one with a
        // lowercase x, returns -1.
        switch (hoopType) {
            case "SP_HOOP_TYPE_360X350":
                return R.mipmap.hoop_360x350;
            case "SP_HOOP_TYPE_360X200":
                return R.mipmap.hoop_360x200;
            case "SP_HOOP_TYPE_260X200":
                return R.mipmap.hoop_260x200;
            case "SP_HOOP_TYPE_240X150":
                return R.mipmap.hoop_240x150;
            case "SP_HOOP_TYPE_180X130":
                return R.mipmap.hoop_180x130;
            case "SP_HOOP_TYPE_170X100":
                return R.mipmap.hoop_170x100;
            case "SP_HOOP_TYPE_150X150":
                return R.mipmap.hoop_150x150;
            case "SP_HOOP_TYPE_150X150T":
                return R.mipmap.hoop_150x150_t;
            case "SP_HOOP_TYPE_120X120":
                return R.mipmap.hoop_120x120;
            case "SP_HOOP_TYPE_100X100":
                return R.mipmap.hoop_100x100;
            case "SP_HOOP_TYPE_170X100E":
                return R.mipmap.hoop_170x100_e;
            case "SP_HOOP_TYPE_200X200":
                return R.mipmap.hoop_200x200;
            case "SP_HOOP_TYPE_180X100E":
                return R.mipmap.hoop_180x100_e;
            case "SP_HOOP_TYPE_260X150E":
                return R.mipmap.hoop_260x150_e;
            case "SP_HOOP_TYPE_80X80":
                return R.mipmap.hoop_80x80;
            case "SP_HOOP_TYPE_360X260":
                return R.mipmap.hoop_360x260;
            case "SP_HOOP_TYPE_260X260":
                return R.mipmap.hoop_260x260;
            default:
                return -1;
        }
    }

    public String getSizeDescriptionInMillimeter() {
        // The int casts truncate, so a hoop of 170.9 by 100.0 reads "170 x 100 mm".
        return (int) getWidthInMillimeter() + " x " + (int) getHeightInMillimeter() + " mm";
    }

    public float getAspectRatio() {
        // Float division of width by height; a zero height gives Infinity, or NaN when both are
        // zero, as after the no-argument constructor.
        return (float) getWidthInMillimeter() / (float) getHeightInMillimeter();
    }

    public String getAspectRatioAsString() {
        float aspectRatio = getAspectRatio();
        String aspectRatioText = "1:1";
        // NaN, zero and negative ratios fail this test and keep "1:1"; otherwise the raw float is
        // shown, so 240 by 150 gives "1.6".
        if (aspectRatio > 0) {
            aspectRatioText = String.valueOf(aspectRatio);
        }
        return aspectRatioText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHoopType() {
        return hoopType;
    }

    /**
     * Changes only the stored code; image id, format, availability and sewing area are not
     * recomputed.
     */
    public void setHoopType(String hoopType) {
        this.hoopType = hoopType;
    }

    public String getHoopBrand() {
        return hoopBrand;
    }

    public void setHoopBrand(String hoopBrand) {
        this.hoopBrand = hoopBrand;
    }

    public String getSewingAreaSize() {
        return sewingAreaSize;
    }

    public void setSewingAreaSize(String sewingAreaSize) {
        this.sewingAreaSize = sewingAreaSize;
    }

    public HoopFormat getHoopFormat() {
        return hoopFormat;
    }

    public void setHoopFormat(HoopFormat hoopFormat) {
        this.hoopFormat = hoopFormat;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public double getWidthInMillimeter() {
        return widthInMillimeter;
    }

    public void setWidthInMillimeter(double widthInMillimeter) {
        this.widthInMillimeter = widthInMillimeter;
    }

    public double getHeightInMillimeter() {
        return heightInMillimeter;
    }

    public void setHeightInMillimeter(double heightInMillimeter) {
        this.heightInMillimeter = heightInMillimeter;
    }
}
