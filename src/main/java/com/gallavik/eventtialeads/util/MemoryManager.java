package com.gallavik.eventtialeads.util;

import com.gallavik.eventtialeads.models.Lead;
import com.gallavik.eventtialeads.models.ProductService;

import java.util.List;

/**
 * Caché en memoria de los leads y productos/servicios del stand actual.
 */
public class MemoryManager {
    /**
     * Both lists are loaded once, when this class is first used.
     * SessionManager.getInstance(Context) must already have been called by then.
     */
    public static List<Lead> leads = Lead.getAll(SessionManager.getInstance().getCurrentStandUuid());
    public static List<ProductService> productServices = ProductService.getAll(SessionManager.getInstance().getCurrentStandUuid());
}
