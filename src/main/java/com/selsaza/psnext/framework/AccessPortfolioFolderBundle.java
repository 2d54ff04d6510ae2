/*
 * Publishes six portfolio-folder permission entries through the standard ListResourceBundle
 * lookup. Each key maps to an AccessBundleObject built against one shared bundle. The two key
 * arrays of the entries mirror each other: when an entry names another in its first array, that
 * other names it back in its second. Read is therefore the root, and UserRank, WriteACL and
 * MgrMods are leaves.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessPortfolioFolderBundle extends ListResourceBundle
    {
    /**
     * Must stay above contents, because static fields initialize in textual order and moving it
     * below would hand null to every AccessBundleObject built there.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.AccessPortfolioFolderBundle");
    @Override
    public Object[][] getContents() {return contents;}
    /**
     * First numbers run 0 to 5, one per entry; the third number counts from 0 among entries
     * sharing the second, e.g. MgrRank and MgrMods share 2 and take 0 and 1.
     */
    public static final Object[][] contents =
        {
            { "Read", new AccessBundleObject(resourceBundle, "_Read", "Read", 0, 0, 0,
                                             null,
                                             new String[]{ "Write", "WriteACL","UserRank","MgrRank","MgrMods" })},
            { "Write", new AccessBundleObject(resourceBundle, "_Write", "Write", 1, 0, 1,
                                              new String[]{ "Read" },
                                              new String[]{ "WriteACL" }, 8)},
            { "WriteACL", new AccessBundleObject(resourceBundle, "Write_Permissions", "Write_Folder_Permissions", 2, 0, 2,
                                                 new String[]{ "Read", "Write" },
                                                 null, true, 8)},

            { "UserRank", new AccessBundleObject(resourceBundle, "User_ranking", "Rank_project_objectives_within", 3, 1, 0,
                                                 new String[]{ "Read" },
                                                 null, 6)},

            { "MgrRank", new AccessBundleObject(resourceBundle, "Manager_ranking", "Combine_rankings_for_users", 4, 2, 0,
                                                 new String[]{ "Read" },
                                                 new String[]{ "MgrMods" }, 6)},

            { "MgrMods", new AccessBundleObject(resourceBundle, "Manager_m_odifications", "Allow_manager_modifications", 5, 2, 1,
                                                 new String[]{ "Read", "MgrRank" },
                                                 null, 6)}

        };
    }
