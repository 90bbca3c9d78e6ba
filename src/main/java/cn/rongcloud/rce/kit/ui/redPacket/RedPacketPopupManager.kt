package cn.rongcloud.rce.kit.ui.redPacket
