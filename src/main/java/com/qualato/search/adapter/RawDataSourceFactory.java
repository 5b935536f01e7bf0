/*
 * Wraps one already built PositionalDataSource in a DataSource.Factory for LivePagedListBuilder;
 * create returns that same instance on every call instead of building a new one.
 */
package com.qualato.search.adapter;

import androidx.paging.DataSource;
import androidx.paging.PositionalDataSource;

import com.qualato.search.bean.RawBean;

public class RawDataSourceFactory extends DataSource.Factory<Integer, RawBean> {

    public PositionalDataSource<RawBean> dataSource ;

    public RawDataSourceFactory(PositionalDataSource<RawBean> dataSource) {
        this.dataSource = dataSource ;
    }

    @Override
    public DataSource<Integer, RawBean> create() {
        return dataSource ;
    }
}
