// Stand-in for the host program's day date; no registry serves the host.
package devplugin;

import java.time.LocalDate;

/**
 * Lacks equals and hashCode, so same-day Dates differ, unlike the host's Date.
 */
public class Date implements Comparable<Date> {

    private final LocalDate mDate;

    /** Today. */
    public Date() {
        this(LocalDate.now());
    }

    /** month runs from 1 to 12. */
    public Date(int year, int month, int dayOfMonth) {
        this(LocalDate.of(year, month, dayOfMonth));
    }

    private Date(LocalDate date) {
        mDate = date;
    }

    public Date addDays(int days) {
        return new Date(mDate.plusDays(days));
    }

    public int compareTo(Date other) {
        return mDate.compareTo(other.mDate);
    }

    public int getYear() {
        return mDate.getYear();
    }

    public int getMonth() {
        return mDate.getMonthValue();
    }

    public int getDayOfMonth() {
        return mDate.getDayOfMonth();
    }

    @Override
    public String toString() {
        return mDate.toString();
    }
}
