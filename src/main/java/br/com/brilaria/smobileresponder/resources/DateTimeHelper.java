package br.com.brilaria.smobileresponder.resources;

import br.com.brilaria.smobileresponder.manager.ApplicationManager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {

    // Use a disabled constructor to define a static-only class
    private DateTimeHelper() { }

    private static final long TICKS_PER_MILLISECOND = 10000;
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long TICKS_AT_INGR_EPOCH = 116444736000000000L;

    public static Date getDateFromTicks(long value){

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis((value - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
        cal.setTimeZone(TimeZone.getDefault());

        return cal.getTime();
    }

    public static long getDateTicks(Date date){
        return date.getTime() * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH;
    }

    /**
     * @return dateTimeFormat with the pt-BR locale.
     */
    public static SimpleDateFormat getDateFormat(){
        String format = ApplicationManager.getMobileConfiguration().getDateTimeFormatMask();
        return new SimpleDateFormat(format, new Locale("pt", "BR"));
    }

    /**
     * @param date Variable used to find the corresponding point in time.
     * @return Return a String created by formating the time point represented by the first argument in the format
     * it follows Intergraph convention.
     */
    public static String getIntergraphDate(Date date) {
        // convert millisecond to hundred-nanosecond which is 100 nanosecond (10^-9) = 10^-7
        long sinceEpochTicks = TICKS_PER_MILLISECOND * date.getTime();

        // Generate a 16 digit hexadecimal string with left padding zeros
        String resultHexString = String.format("%016x", TICKS_AT_INGR_EPOCH + sinceEpochTicks);

        return MessageFormat.format("0x{0}:0x{1}",
                resultHexString.substring(0, 8), resultHexString.substring(8, 16));
    }

    public static String localDateToDTS(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date).concat("ES");
    }

    public static Date localDTStoDate(String dts){
        Date date = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            date = sdf.parse(dts.substring(0, 14));
        } catch (Exception ex) {
        }

        return date;
    }

    /**
     * @param date String formatted according to dateTimeFormat.
     * @return DTS string, or null when date does not follow dateTimeFormat.
     */
    public static String localDateStringToDTS(String date){
        Date d = null;

        try {
            SimpleDateFormat sdf = DateTimeHelper.getDateFormat();
            d = sdf.parse(date);
        } catch (Exception ex) {
        }

        return d == null ? null : localDateToDTS(d);
    }
    /**
     * @param dts DTS string
     * @return String formatted according to dateTimeFormat, or null when dts can't be read.
     */
    public static String localDTStoDateString(String dts){
        SimpleDateFormat sdf = DateTimeHelper.getDateFormat();
        Date d = localDTStoDate(dts);
        return d == null ? null : sdf.format(d);
    }
}
