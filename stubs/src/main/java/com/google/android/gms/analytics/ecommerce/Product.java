package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics v4 e-commerce product. */
public class Product {
    private final Map<String, String> fields = new HashMap<String, String>();

    public Product setId(String id) { fields.put("id", id); return this; }
    public Product setName(String name) { fields.put("nm", name); return this; }
    public Product setCategory(String category) { fields.put("ca", category); return this; }
    public Product setBrand(String brand) { fields.put("br", brand); return this; }
    public Product setVariant(String variant) { fields.put("va", variant); return this; }
    public Product setQuantity(int quantity) { fields.put("qt", Integer.toString(quantity)); return this; }
    public Product setPrice(double price) { fields.put("pr", Double.toString(price)); return this; }

    public Map<String, String> build(String prefix) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, String> e : fields.entrySet())
            map.put(prefix + e.getKey(), e.getValue());
        return map;
    }
}
