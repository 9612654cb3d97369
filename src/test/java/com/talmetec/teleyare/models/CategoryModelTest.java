/*
 * Checks how CategoryModel reads the server's category JSON, where most numbers and flags arrive
 * as strings. One test reads a one-item array. The other reads a single category wrapped under
 * "category" with its isEndNode pair removed. That second case also expects isTeleFun to be false
 * and the experts count to be EXPERT_COUNT_NULL, even though categoryType and expertsCount are
 * still in the JSON.
 */
package com.talmetec.teleyare.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryModelTest {

    /**
     * "active":"1" and "isDepartment":"0" are strings, so the asserts show that "1" and "0" become
     * booleans and "7" becomes the int 7.
     */
    private static final String CATEGORY = "{\"id\":\"7\",\"parentID\":\"2\",\"name\":\"law\",\"title\":\"Law\","
            + "\"imgFileID\":\"law.png\",\"featureIDs\":\"1,2\",\"isDepartment\":\"0\",\"conditionIDs\":\"\","
            + "\"active\":\"1\",\"isEndNode\":\"1\",\"categoryType\":\"telefun\",\"expertsCount\":4}";

    @Test
    public void parsesTheCategoryListReply() throws Exception {
        List<CategoryModel> categories = CategoryModel.fromJsonList("[" + CATEGORY + "]");

        assertEquals(1, categories.size());
        CategoryModel category = categories.get(0);
        assertEquals(7, category.getId());
        assertEquals(2, category.getParentID());
        assertTrue(category.isActive());
        assertFalse(category.isDepartment());
        assertTrue(category.isTeleFun());
        assertEquals(4, category.getExpertsCount());
    }

    @Test
    public void optionalFieldsKeepTheirDefaultsWhenIsEndNodeIsMissing() throws Exception {
        // The replaced text includes the trailing comma, so the remaining JSON stays valid.
        CategoryModel category = CategoryModel.fromJson("{\"category\":"
                + CATEGORY.replace("\"isEndNode\":\"1\",", "") + "}");

        assertEquals(7, category.getId());
        assertFalse(category.isTeleFun());
        assertEquals(CategoryModel.EXPERT_COUNT_NULL, category.getExpertsCount());
    }
}
