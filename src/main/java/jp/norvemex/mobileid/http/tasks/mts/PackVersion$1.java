/*
 * Declares an empty package-private class with no members.
 */
package jp.norvemex.mobileid.http.tasks.mts;

class PackVersion$1
{
}
