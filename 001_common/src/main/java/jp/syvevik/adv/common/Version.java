/*
 * Returns and prints a version line from the package manifest's Implementation-Version, with NA
 * when none is recorded.
 */
package jp.syvevik.adv.common;

/**
 *  バージョン情報
 *
 */
public class Version
{
    public static String getVersion()
    {
        String v = Version.class.getPackage().getImplementationVersion();

        return "Version: " + (v == null ? "NA" : v);
    }

    public static void main(String[] args)
    {
        System.out.println(getVersion());
    }
}
