/*
 * Turns Gson-parsed MTS server responses into PackResults. parseCategoery makes one FolderMts per
 * category, holding its id, name, focus flag and icon URL, and leaves both pack lists empty.
 * parseCategoeryPacks converts each pack through MtsServicePackParser into the featured list and
 * leaves the folders and the other list empty. Both pass true as the last PackResults argument.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.FolderMts;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson.Category;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PackResults;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;

public class MtsDiscoverParser {

    public static PackResults parseCategoery(MtsCategoryGson response) {

        ArrayList<Folder> folders = new ArrayList<Folder>();
        ArrayList<ServicePack> featuredList = new ArrayList<ServicePack>();
        ArrayList<ServicePack> otherList = new ArrayList<ServicePack>();

        // A null response gives a result with no folders rather than an exception.
        if (response != null) {
            Vector list = response.getCategoriesList();
            // Sorts the category Vector in place by its natural order. The loop calls
            // getCategoriesList again, so it walks the sorted order only if that getter returns
            // this same Vector.
            Collections.sort(list);
            for (Category singleCategory : response.getCategoriesList()) {
                FolderMts f = new FolderMts();
                f.id = singleCategory.getID();
                f.title = singleCategory.getName();
                if (singleCategory.getFocus()) {
                    f.setIsFocus(true);
                } else {
                    f.setIsFocus(false);
                }

                // If several contents have type icon (compared case-insensitively), the last one's
                // URL is kept. A category without one gets no icon URL here.
                for (Content singlecontent : singleCategory.getContentList()) {
                    if (singlecontent.getType().equalsIgnoreCase("icon")) {
                        f.setIconUrl(singlecontent.getURL());
                    }
                }

                folders.add(f);
            }
        }

        return new PackResults(folders, featuredList, otherList, true);
    }

    public static PackResults parseCategoeryPacks(MtsPackListGson response) throws MtsRequirePermissionException {

        ArrayList<Folder> folders = new ArrayList<Folder>();
        ArrayList<ServicePack> featuredList = new ArrayList<ServicePack>();
        ArrayList<ServicePack> otherList = new ArrayList<ServicePack>();

        // Unlike parseCategoery, this method has no null check, so the response must be non-null.
        List<PackMts> resp_list = response.getPackList();
        for (PackMts pack : resp_list) {
            // An MtsRequirePermissionException from parsePack stops the loop and propagates to the
            // caller. Every pack that parses goes to the featured list.
            ServicePack sp = MtsServicePackParser.parsePack(pack, null);
            featuredList.add(sp);
        }

        return new PackResults(folders, featuredList, otherList, true);
    }
}
