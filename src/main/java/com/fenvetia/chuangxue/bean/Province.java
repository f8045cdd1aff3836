package com.fenvetia.chuangxue.bean;

/**
 * A province, city or area of user/province.html.
 */
public class Province {
    private Integer id;
    private String areaname;

    public Integer getId() {
        return id;
    }

    public String getAreaname() {
        return areaname;
    }
}
