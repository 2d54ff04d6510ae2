package com.selsaza.psnext.util;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.images.ImageUtil;

import org.junit.Test;

/** Every icon the built-in icon list offers is on the class path where ImageUtil looks for it. */
public class BuiltInIconsModelTest
{
	@Test
	public void everyBuiltInIconLoads()
	{
		StaticContainer.createExclusiveContainer();
		try {
			for (IconGroup group : BuiltInIconsModel.iconGroups)
				for (String name : group.items)
					assertNotNull(name, ImageUtil.loadIconQuiet(name));
		} finally {
			StaticContainer.clearExclusiveContainer();
		}
	}
}
