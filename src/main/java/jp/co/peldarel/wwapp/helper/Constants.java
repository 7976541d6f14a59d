/*
 * Declares an empty final class with no constants or other members.
 */
package jp.co.peldarel.wwapp.helper;

public final class Constants
{
}
