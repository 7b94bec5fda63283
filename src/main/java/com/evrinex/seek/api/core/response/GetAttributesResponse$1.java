package com.evrinex.seek.api.core.response;
