/*
 * Lists unit statuses, each tying a numeric status code to an icon, an icon title, a description
 * resource and a display color. Unit turns the code from JSON into a constant through
 * getUnitStatus, and display code reads the resource ids and color from that constant. Codes
 * follow neither declaration order nor ordinal(), so conversions must go through getCode and
 * getUnitStatus.
 */
package br.com.brilaria.smobileresponder.dataContracts.entities;

import android.graphics.Color;

import br.com.brilaria.smobileresponder.R;

public enum UnitStatus {
    /**
     * Unknown, Available and AvailableOnMdt share the same icon, title, description and color
     * string, so they look identical wherever only these values are shown.
     */
    Unknown(-1, R.drawable.unitstatus_dm, R.string.unitstaus_icontitle_dm, R.string.unitstaus_description_dm, Color.parseColor("#bdbdbd")),
    Available(0, R.drawable.unitstatus_di, R.string.unitstaus_icontitle_dm, R.string.unitstaus_description_dm, Color.parseColor("#bdbdbd")),
    /**
     * The first six constants all use the same color string.
     */
    OutOfService(12, R.drawable.unitstatus_fs, R.string.unitstaus_icontitle_fs, R.string.unitstaus_description_fs, Color.parseColor("#bdbdbd")),
    PendingMobile(19, R.drawable.unitstatus_pm, R.string.unitstaus_icontitle_pm, R.string.unitstaus_description_pm, Color.parseColor("#bdbdbd")),
    AvailableOnMdt(4, R.drawable.unitstatus_dm, R.string.unitstaus_icontitle_dm, R.string.unitstaus_description_dm, Color.parseColor("#bdbdbd")),
    Dispatched(7, R.drawable.unitstatus_dp, R.string.unitstaus_icontitle_dp, R.string.unitstaus_description_dp, Color.parseColor("#bdbdbd")),
    Acknowledged(15, R.drawable.unitstatus_re, R.string.unitstaus_icontitle_re, R.string.unitstaus_description_re, Color.parseColor("#00FF00")),
    EnRoute(8, R.drawable.unitstatus_er, R.string.unitstaus_icontitle_er, R.string.unitstaus_description_er, Color.parseColor("#009933")),
    Arrived(9, R.drawable.unitstatus_ch, R.string.unitstaus_icontitle_ch, R.string.unitstaus_description_ch, Color.parseColor("#CC0000")),
    Transport(13, R.drawable.unitstatus_tr, R.string.unitstaus_icontitle_tr, R.string.unitstaus_description_tr, Color.parseColor("#0000ff")),
    TransportArrive(14, R.drawable.unitstatus_tc, R.string.unitstaus_icontitle_tc, R.string.unitstaus_description_tc, Color.parseColor("#ffff00")),
    /**
     * TransportArrive2 has its own resources but shares TransportArrive's color.
     */
    TransportArrive2(56, R.drawable.unitstatus_h2, R.string.unitstaus_icontitle_h2, R.string.unitstaus_description_h2, Color.parseColor("#ffff00")),
    /**
     * ExitHospital reuses TransportArrive's icon, title and description with a different color, so
     * only the color separates the two.
     */
    ExitHospital(54, R.drawable.unitstatus_tc, R.string.unitstaus_icontitle_tc, R.string.unitstaus_description_tc, Color.parseColor("#0000ff")),
    Redirecting(55, R.drawable.unitstatus_rd, R.string.unitstaus_icontitle_rd, R.string.unitstaus_description_rd, Color.parseColor("#0000ff"));

    private int code;
    private int iconResourceId;
    private int iconTitleResourceId;
    private int descriptionResourceId;
    /**
     * Holds the int from Color.parseColor, computed once when the enum class initializes, so a
     * malformed color string would make that initialization fail.
     */
    private int color;


    UnitStatus(int code, int iconResourceId, int iconTitleResourceId, int descriptionResourceId, int color) {
        this.code = code;
        this.iconResourceId = iconResourceId;
        this.iconTitleResourceId = iconTitleResourceId;
        this.descriptionResourceId = descriptionResourceId;
        this.color = color;
    }

    public int getCode() {
        return this.code;
    }

    public int getIconResourceId() {
        return this.iconResourceId;
    }

    public int getIconTitleResourceId() {
        return this.iconTitleResourceId;
    }

    public int getDescriptionResourceId() {
        return this.descriptionResourceId;
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches. All
     * fourteen codes are distinct, so at most one can match. For example, 8 gives EnRoute and 56
     * gives TransportArrive2, while 3 matches nothing and falls through to Unknown without
     * throwing.
     */
    public static UnitStatus getUnitStatus(int code) {
        for (UnitStatus item : UnitStatus.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return Unknown;
    }

}
