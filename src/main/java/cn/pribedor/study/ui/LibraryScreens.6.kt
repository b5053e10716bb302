package cn.pribedor.study.ui
