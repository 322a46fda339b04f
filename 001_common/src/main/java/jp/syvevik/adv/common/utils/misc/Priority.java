/*
 * Objects carrying an integer priority, with comparators that sort them in ascending or descending
 * order.
 */
package jp.syvevik.adv.common.utils.misc;

import java.util.Comparator;

public interface Priority {
    int getPriority();

    static class AscComparator implements Comparator<Priority> {
        @Override
        public int compare(Priority o1, Priority o2) {
            // The result is negative when o1 has the lower priority, so lower values sort first;
            // for example, priorities 3 and 5 give -2.
            return o1.getPriority() - o2.getPriority();
        }
    }

    static class DescComparator implements Comparator<Priority> {
        @Override
        public int compare(Priority o1, Priority o2) {
            // The operands are reversed, so priorities 3 and 5 give 2 and the higher value sorts
            // first.
            return o2.getPriority() - o1.getPriority();
        }
    }
}
