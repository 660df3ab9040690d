package com.eltenix.common;

parcelable ExtraData;
