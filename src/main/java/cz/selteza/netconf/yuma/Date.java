package cz.selteza.netconf.yuma;

/**
 * This class represents Date yang type.
 */
public class Date {
    private String date;

    /**
     * Creates Date object from String. If value is string, it must be in format YYYY-MM-DD.
     * 
     * @param value
     * @throws IllegalArgumentException
     */
    public Date(String value) throws IllegalArgumentException {
        // Null skips the check and is stored as is; any other value must be exactly four, two and
        // two digits joined by hyphens, such as 2016-03-01.
        if (value != null && !value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new IllegalArgumentException("Format: YYYY-MM-DD; Invalid format: " + value);
        }
        date = value;
    }

    public String getCanonicalValue() {
        return date;
    }

    /**
     * Returns java.util.Date representation of this object.
     * 
     * @return java.util.Date or null if canonical value is null.
     */
    public java.util.Date getValue() {
        // A null canonical value gives null instead of a parsed date.
        if (date != null) {
            return java.sql.Date.valueOf(date);
        }
        return null;
    }

}
