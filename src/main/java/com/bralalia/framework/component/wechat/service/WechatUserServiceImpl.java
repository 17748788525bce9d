/*
 * Spring bean named wechatUserService that adds nothing of its own and takes all its behaviour for
 * WechatUser from BaseServiceImpl.
 */
package com.bralalia.framework.component.wechat.service;

import com.bralalia.framework.component.orm.BaseServiceImpl;
import com.bralalia.framework.component.wechat.common.entity.WechatUser;
import com.bralalia.framework.component.wechat.common.service.IWechatUserService;

import org.springframework.stereotype.Service;

@Service("wechatUserService")
public class WechatUserServiceImpl extends BaseServiceImpl<WechatUser> implements IWechatUserService {


}
