package com.example.zhou.iwrite;

// 已绑定手机号时的重新绑定，与首次绑定相同
public class RealNameActivity extends RealNameNewActivity
{
}
