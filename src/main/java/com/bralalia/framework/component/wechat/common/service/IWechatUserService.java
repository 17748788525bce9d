/*
 * Service for WechatUser entities that adds no methods beyond the generic IBaseService contract.
 */
package com.bralalia.framework.component.wechat.common.service;

import com.bralalia.framework.component.orm.IBaseService;
import com.bralalia.framework.component.wechat.common.entity.WechatUser;

public interface IWechatUserService extends IBaseService<WechatUser> {

}
