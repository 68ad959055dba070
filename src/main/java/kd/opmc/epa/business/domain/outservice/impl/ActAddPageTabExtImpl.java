package kd.opmc.epa.business.domain.outservice.impl;

import kd.opmc.epa.business.domain.outservice.IActAddPageTabExtService;

/**
 * @description: 活动页面页签动态加载的默认实现
 */
public class ActAddPageTabExtImpl implements IActAddPageTabExtService {
}
