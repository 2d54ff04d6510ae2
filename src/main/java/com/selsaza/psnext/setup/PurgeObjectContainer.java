/*
 * Declares one purge operation that receives a LinkedNodeList of items to delete.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.LinkedNodeList;

public interface PurgeObjectContainer
{
	public void purge(LinkedNodeList testsToDelete);
};
