// Stand-in for the host app's database entity factory (only named as a return type).
package com.tencent.mobileqq.persistence;

public class EntityManagerFactory {
}
