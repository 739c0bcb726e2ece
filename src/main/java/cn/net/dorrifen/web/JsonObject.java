/*
 * Pairs a row id with an entity object so that a list of these serializes into grid rows of id and
 * cell; the constructor rejects a null entity or a null id through AssertUtil.
 */
package cn.net.dorrifen.web;

import cn.net.dorrifen.util.AssertUtil;

public class JsonObject<PK, E> {

    /**
     * JQGRID JSON 工具类 包装
     */
    private PK id; //Json中数据行id

    private E cell; //原实体类对象
    public PK getId() {
        return id;
    }
    public void setId(PK id) {
        this.id = id;
    }
    public E getCell() {
        return cell;
    }
    public void setCell(E cell) {
        this.cell = cell;
    }
    /**
     * @param pk 主键
     * @param e  原实体对象
     */
    public JsonObject(PK pk, E e){
        AssertUtil.notNull(e, "JSON 原实体对象为空！");
        AssertUtil.notNull(pk, "JSON 原实体主键为空！");
        this.cell = e;
        this.id = pk;
    }            
}
