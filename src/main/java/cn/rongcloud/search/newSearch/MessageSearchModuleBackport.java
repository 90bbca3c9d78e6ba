package cn.rongcloud.search.newSearch;
