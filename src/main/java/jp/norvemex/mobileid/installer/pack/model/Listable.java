/*
 * Defines the type codes 0, 1 and 2 that list entries report through getType.
 */
package jp.norvemex.mobileid.installer.pack.model;

public interface Listable {
    int TYPE_FOLDER = 0;
    int TYPE_PACK = 1;
    int TYPE_TEMP = 2;

    public int getType();
}
