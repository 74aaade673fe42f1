/*
 * Holds one fixed list of forty foods with calorie counts, filled once by a static initializer
 * when the class first loads and shared by every caller through a static field.
 */
package com.welmetia.android.model;

import java.util.ArrayList;
import java.util.List;

public class FoodList {

    /**
     * Entries keep the insertion order below, so they sit at fixed indices from 0 for champagne to
     * 39 for the chicken & bacon sandwiches.
     */
    public static final List<FoodItem> items = new ArrayList<FoodItem>();

    static {

        // Each name is a plural phrase, such as "pints of beer", paired with a whole-number
        // calorie value.
        items.add(new FoodItem("glasses of champagne", 95));
        items.add(new FoodItem("pints of beer", 182));
        items.add(new FoodItem("glasses of wine", 89));
        items.add(new FoodItem("gin & tonics", 110));
        items.add(new FoodItem("bagels", 216));
        items.add(new FoodItem("biscuits", 74));
        items.add(new FoodItem("jam doughnuts", 252));
        items.add(new FoodItem("scones", 225));
        items.add(new FoodItem("slices of toast", 88));
        items.add(new FoodItem("bowls of porridge", 166));

        // Values range widely, from 3 for grapes and cherry tomatoes up to 526 for pizzas.
        items.add(new FoodItem("slices of bacon", 64));
        items.add(new FoodItem("cans of cola", 139));
        items.add(new FoodItem("cups of tea", 13));
        items.add(new FoodItem("cups of coffee", 15));
        items.add(new FoodItem("glasses of orange juice", 88));
        items.add(new FoodItem("boiled eggs", 77));
        items.add(new FoodItem("cheeseburgers", 379));
        items.add(new FoodItem("pizzas", 526));

        // The list allows duplicate calorie values, e.g. bowls of corn flakes and bowls of cereal
        // both carry 172.
        items.add(new FoodItem("bananas", 143));
        items.add(new FoodItem("apples", 53));
        items.add(new FoodItem("raw onions", 9));
        items.add(new FoodItem("jacket potatoes", 245));
        items.add(new FoodItem("carrots", 35));
        items.add(new FoodItem("bowls of corn flakes", 172));
        items.add(new FoodItem("jelly beans", 4));
        items.add(new FoodItem("marshmallows", 23));
        items.add(new FoodItem("grapes", 3));
        items.add(new FoodItem("chocolate brownies", 243));
        items.add(new FoodItem("chocolate mouses", 90));
        items.add(new FoodItem("sticks of celery", 7));
        items.add(new FoodItem("pineapples", 453));
        items.add(new FoodItem("cherry tomatoes", 3));
        items.add(new FoodItem("pots of fruit yogurt", 120));

        items.add(new FoodItem("glasses of milk", 98));
        items.add(new FoodItem("sugary soft drinks", 138));
        items.add(new FoodItem("standard chocolate bars", 229));
        items.add(new FoodItem("bowls of cereal", 172));
        items.add(new FoodItem("packets of crisps", 171));
        items.add(new FoodItem("blueberry muffins", 265));
        items.add(new FoodItem("sandwiches (chicken & bacon)", 445));

    }
}
