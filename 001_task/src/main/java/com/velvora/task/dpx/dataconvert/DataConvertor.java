package com.velvora.task.dpx.dataconvert;

/**
 * 数据转换标记接口，Field 实现它；不声明方法。
 */
public interface DataConvertor {
}
