/*
 * Stateless rules for a due check, a receive gate and retry values.
 */
package ee.elnonor.fireid;

final class Policy {
    static final long DAY = 24L * 60 * 60 * 1000;
    static boolean due(long wallLast, long uptimeLast, int boot, long wall, long uptime, int currentBoot) {
        // Due when wall time is unset, went backwards or advanced a day; uptime counts only within
        // the same boot.
        return wallLast <= 0 || wall < wallLast || wall - wallLast >= DAY
                || (boot == currentBoot && (uptimeLast < 0 || uptime < uptimeLast || uptime - uptimeLast >= DAY));
    }
    static boolean receive(boolean paired, boolean locked) { return paired && !locked; }
    static int retry(int failures) {
        return failures <= 0 ? 8 : failures == 1 ? 5 : failures == 2 ? 10 : 20;
    }
}
