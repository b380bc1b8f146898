/*
 * Base type whose subclasses implement verify to run checks on an IsWafFunction.
 */
package com.ellerel.lingxe;

import com.ellerel.lingxe.function.IsWafFunction;

public abstract class IsWaf {
  /**
   * 获取IsWafFunction的一个实例，进行具体的流程判断
   * @param isWafFunction
   */
    public abstract void verify(IsWafFunction isWafFunction);
}
