/*
 * Supplies English names and descriptions for portfolio folder rights: read, write, write
 * permissions, user and manager ranking, and manager modifications.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessPortfolioFolderBundle.
 */
public class AccessPortfolioFolderBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Read and _Read are separate keys, the first giving plain Read and the second &Read. In
     * Manager m&odifications the ampersand falls on an inner letter.
     */
    static final Object[][] contents = {
        { "Manager_m_odifications", "Manager m&odifications" },
        { "Manager_ranking", "&Manager ranking" },
        { "User_ranking", "&User ranking" },
        { "Write_Permissions", "Write &Permissions" },
        { "_Read", "&Read" },
        { "_Write", "&Write" },
        { "Allow_manager_modifications", "Allow manager modifications" },
        { "Combine_rankings_for_users", "Combine rankings for users" },
        { "Rank_project_objectives_within", "Rank project objectives within" },
        { "Read", "Read" },
        { "Write", "Write" },
        { "Write_Folder_Permissions", "Write Folder Permissions" },
    };
}
